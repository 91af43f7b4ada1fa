#!/bin/sh
# Test set-up for the redundancy stand-in (stubs/Redundancy): two network namespaces, <name>1
# and <name>2 (name: npc unless given), joined by a veth pair, holding the test hosts
# 198.51.100.1 and 198.51.100.2 (TEST-NET-2, only inside these namespaces). Needs root.
# Usage: redundancy-netns.sh up|down [name]   (down also ends the processes left in them)
# A node in one: ip netns exec npc1 java -cp CLASSPATH com.quadefen.Jnpc.NpcMain
p=${2:-npc}
case "$1" in
up)
	ip netns add ${p}1 && ip netns add ${p}2 || exit 1
	ip link add ${p}v1 type veth peer name ${p}v2 || exit 1
	for n in 1 2; do
		ip link set ${p}v$n netns $p$n
		ip -n $p$n addr add 198.51.100.$n/24 dev ${p}v$n
		ip -n $p$n link set ${p}v$n up
		ip -n $p$n link set lo up
	done ;;
down)
	for n in 1 2; do
		ip netns pids $p$n 2>/dev/null | xargs -r kill -9
		ip netns del $p$n
	done ;;
*)
	echo "usage: $0 up|down [name]" >&2; exit 2 ;;
esac
