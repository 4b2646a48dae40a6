#!/bin/bash
# Starts the clinic server stand-in (server.py) in the background, waits until it answers, runs the
# given command, then stops the server; exits with the command's status.
#   stubs/server/with-server.sh mvn -B test
# PORT (default 8765) picks the port; the log is always target/stub-server.log of the project root.
set -uo pipefail
root=$(cd "$(dirname "$0")/../.." && pwd)
port=${PORT:-8765}
log=$root/target/stub-server.log
mkdir -p "$root/target"
: > "$log"
python3 "$root/stubs/server/server.py" --port "$port" --log "$log" &
server=$!
trap 'kill "$server" 2>/dev/null; wait "$server" 2>/dev/null' EXIT
for _ in $(seq 50); do
  # the START line is written once this server holds the port; then it must answer
  if grep -q " START " "$log" && python3 -c "import urllib.request; urllib.request.urlopen('http://127.0.0.1:$port/api/Web/medicalCardServiceType', timeout=1)" 2>/dev/null; then
    "$@"
    exit $?
  fi
  kill -0 "$server" 2>/dev/null || { echo "with-server.sh: the stub server did not start (see $log)" >&2; exit 1; }
  sleep 0.2
done
echo "with-server.sh: the stub server did not answer on port $port" >&2
exit 1
