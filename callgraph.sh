#!/bin/sh
# Starts the example application (selrizo.examples.CallGraphApplication) in the Eclipse runtime that
# the build assembled for its tests, so run `xvfb-run -a ./mvnw -B verify` first.
# Usage: ./callgraph.sh [source folder] [qualified name of the main class]
# (default: the sample program in sample/, shapes.Main). The .dot file lands in the current directory.
# Without a display it runs itself under xvfb-run and presses OK on the dialog with xdotool.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
SRC=$(cd "${1:-$HERE/sample}" && pwd)
MAIN=${2:-shapes.Main}
if [ -z "$DISPLAY" ]; then
  SELRIZO_CLOSE_DIALOG=1 exec xvfb-run -a "$0" "$SRC" "$MAIN"
fi
CFG=$HERE/target/work/configuration/config.ini
[ -f "$CFG" ] || { echo "no $CFG: run xvfb-run -a ./mvnw -B verify first" >&2; exit 2; }
APP=$HERE/target/app
rm -rf "$APP" && mkdir -p "$APP/configuration" && cp "$CFG" "$APP/configuration/"
LAUNCHER=$(sed -n 's/^osgi.framework=file\\:\(.*\)\/org.eclipse.osgi\/.*/\1/p' "$CFG")/org.eclipse.equinox.launcher
LAUNCHER=$(ls "$LAUNCHER"/*/org.eclipse.equinox.launcher-*.jar | head -1)
if [ -n "$SELRIZO_CLOSE_DIALOG" ]; then
  (xdotool search --sync --onlyvisible --name "Selrizo Plug-in"
   while W=$(xdotool search --onlyvisible --name "Selrizo Plug-in" | head -1) && [ -n "$W" ]; do
     xdotool windowfocus --sync "$W" key --window "$W" Return; sleep 1
   done) >/dev/null 2>&1 &
fi
java --add-exports java.base/sun.security.action=ALL-UNNAMED -jar "$LAUNCHER" \
  -configuration "$APP/configuration" -data "$APP/workspace" \
  -application edu.ohio-state.cse.presto.selrizo.callgraph -consoleLog "$SRC" "$MAIN"
