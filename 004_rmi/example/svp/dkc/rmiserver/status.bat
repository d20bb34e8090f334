# Stand-in for the SVP's Windows status batch file, run by sh: exits 0 when the RMI server is
# stopped and 1 while it runs. The server's process id is in rmiserver.pid, written by whoever
# started it (see README).
[ -f rmiserver.pid ] && kill -0 "$(cat rmiserver.pid)" 2>/dev/null && exit 1
exit 0
