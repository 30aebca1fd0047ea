#!/bin/sh
# Stand-in for the telemetry adapter's client launcher, installed as
# <AHF_HOME>/common/telemetry_adapter/oracle/telemetry_adapter_client.sh. TFAMonitor runs it when
# telemetry is on and no adapter client runs: it starts the client in the background, a process
# named <this folder>/telemetry_adapter_client.py that idles until `tfactl telemetryadapterstop`
# of this home ends it.
DIR=$(cd "$(dirname "$0")" && pwd)
nohup perl -e '$0 = shift; sleep' "$DIR/telemetry_adapter_client.py" > /dev/null 2>&1 &
echo "Started telemetry adapter client (pid $!)"
