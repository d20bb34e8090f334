#!/bin/sh
# Stand-in for the export batch that the web app controller runs (COMMAND_EXPORT_DIR): writes the
# machine's process list to ProcessInfo.txt beside this file.
ps -e -o pid,args > "$(dirname "$0")/ProcessInfo.txt"
