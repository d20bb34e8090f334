# Stand-in for the SVP's Windows stop batch file, run by sh: ends the RMI server process named
# in rmiserver.pid (its shutdown hook unbinds it) and waits up to 10 seconds for it to exit.
[ -f rmiserver.pid ] || exit 0
pid="$(cat rmiserver.pid)"
kill "$pid" 2>/dev/null
for i in $(seq 50); do kill -0 "$pid" 2>/dev/null || exit 0; sleep 0.2; done
exit 1
