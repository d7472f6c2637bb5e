#!/bin/sh
# INSTALLERNAME: self-extracting Linux installer.
#
# Layout of this file (LinuxInstallerBuilder writes it; blocks are 4096 bytes):
#   bytes 0..8191         this script, padded with spaces to two blocks
#   then INSTALLERSIZE blocks  the installer tgz (INSTREALSIZE bytes): installer/, settings/, tools/
#   then                  the artifacts, when the installer bundles them, padded to whole blocks
#   at byte PROPSPAD       a 4-byte big-endian length, then the build properties
#                         (pulse.artifact.bin.offset, pulse.artifact.bin.length, pulse.build.time)
#
# The installer is unpacked to a temporary folder, tools/ArchDetect picks the 32 or 64-bit
# launcher, and the launcher is started with this file as the source of the artifacts.
# Arguments are passed on to the launcher.

SELF=$0
case $SELF in
	/*) ;;
	*) SELF=$(pwd)/$SELF ;;
esac

WORK=$(mktemp -d "${TMPDIR:-/tmp}/INSTALLERNAME.XXXXXX") || {
	echo "INSTALLERNAME: cannot create a temporary folder" >&2
	exit 1
}
trap 'rm -rf "$WORK"' EXIT HUP INT TERM

echo "Extracting INSTALLERNAME ..."
dd if="$SELF" bs=4096 skip=2 count=INSTALLERSIZE 2>/dev/null | head -c INSTREALSIZE | tar xzf - -C "$WORK" || {
	echo "INSTALLERNAME: the installer is damaged (cannot unpack it)" >&2
	exit 1
}

# the build properties at the end of this file
PROPS=$(tail -c +$((PROPSPAD + 5)) "$SELF")
OFFSET=$(printf '%s\n' "$PROPS" | sed -n 's/^pulse\.artifact\.bin\.offset=//p')

# 64 or 32: ArchDetect needs a java; without one uname decides
ARCH=
if [ -n "$JAVA_HOME" ] && [ -x "$JAVA_HOME/bin/java" ]; then
	ARCH=$("$JAVA_HOME/bin/java" -cp "$WORK/tools" ArchDetect 2>/dev/null)
elif command -v java >/dev/null 2>&1; then
	ARCH=$(java -cp "$WORK/tools" ArchDetect 2>/dev/null)
fi
if [ "$ARCH" != 32 ] && [ "$ARCH" != 64 ]; then
	case $(uname -m) in
		i?86|x86) ARCH=32 ;;
		*) ARCH=64 ;;
	esac
fi

LAUNCHER="$WORK/installer/pulse-one-$ARCH"
if [ ! -f "$LAUNCHER" ]; then
	echo "INSTALLERNAME: no $ARCH-bit launcher in this installer" >&2
	exit 1
fi
chmod +x "$LAUNCHER"

VMARGS="-Dpulse.settings.directory=$WORK/settings"
if [ -n "$OFFSET" ]; then
	VMARGS="$VMARGS -Dpulse.artifact.bin.path=$SELF -Dpulse.artifact.bin.offset=$OFFSET"
fi

cd "$WORK/installer" || exit 1
"$LAUNCHER" --launcher.ini "$WORK/installer/pulse-one-$ARCH.ini" "$@" -vmargs $VMARGS
STATUS=$?
cd / && exit $STATUS

# The rest of this block is padding so that the script fills the two blocks in front of the
# installer; the launcher never reads it.
#
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
#                                                                      
