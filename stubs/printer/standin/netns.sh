#!/bin/sh
# Sets up (idempotently) the network namespace the network printer stand-in runs in:
# a veth pair between this machine and the namespace. Needs root.
# The addresses come from PRINTER_NET (first three octets of a /24, default below);
# prints the settings the tests read, for: eval "$(sh stubs/printer/standin/netns.sh)"
set -e
NS=${PRINTER_NETNS:-printer-standin}
NET=${PRINTER_NET:-198.18.91}
ip netns list | grep -qw "$NS" || ip netns add "$NS"
if ! ip link show vprn0 >/dev/null 2>&1; then
	ip link add vprn0 type veth peer name vprn1
	ip link set vprn1 netns "$NS"
fi
ip addr replace "$NET.1/24" dev vprn0
ip link set vprn0 up
ip netns exec "$NS" ip addr replace "$NET.2/24" dev vprn1
ip netns exec "$NS" ip link set vprn1 up
ip netns exec "$NS" ip link set lo up
echo "export PRINTER_HOST=$NET.2 PRINTER_NETNS=$NS"
