#!/usr/bin/env bash
# Starts the servers that the tests and the example use, each on loopback, and leaves alone one
# that already answers: a plain Redis on 6379, a Redis on 7000 run as a one-node cluster holding
# all 16384 slots, and memcached on 11211. Installs Debian's redis-server and memcached first
# where they are missing.
set -euo pipefail

data=${TMPDIR:-/tmp}/ipu-cache-servers
mkdir -p "$data"

if ! command -v redis-server >/dev/null || ! command -v memcached >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q redis-server memcached
fi

answers() {
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

wait_for() {
    for _ in $(seq 50); do
        answers "$1" && return 0
        sleep 0.2
    done
    echo "nothing answers on 127.0.0.1:$1" >&2
    return 1
}

if ! answers 6379; then
    redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --dir "$data" \
        --logfile "$data/redis-6379.log"
    wait_for 6379
fi

if ! answers 7000; then
    redis-server --bind 127.0.0.1 --port 7000 --daemonize yes --save '' --dir "$data" \
        --logfile "$data/redis-7000.log" --cluster-enabled yes --cluster-config-file nodes-7000.conf
    wait_for 7000
fi
if ! redis-cli -p 7000 cluster info | grep -q 'cluster_slots_assigned:16384'; then
    redis-cli -p 7000 cluster addslots $(seq 0 16383) >/dev/null
fi
for _ in $(seq 50); do
    redis-cli -p 7000 cluster info | grep -q 'cluster_state:ok' && break
    sleep 0.2
done

if ! answers 11211; then
    memcached -d -u "$(id -un)" -l 127.0.0.1 -p 11211
    wait_for 11211
fi
echo "servers up: redis 127.0.0.1:6379, redis cluster 127.0.0.1:7000, memcached 127.0.0.1:11211"
