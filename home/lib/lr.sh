# Long-running command wrapper (SSHCommandLong, long_runner): writes the command's inline files
# into a working folder of its own, runs the command there, removes the files and the folder, and
# exits with the command's status.
TMPDIR=${TMPDIR:-/tmp}/lr_%SSH_LONG_ID%
mkdir -p "$TMPDIR" && cd "$TMPDIR" || exit 1
%ADDITIONALFILES_ADD%
%SNCCOMMAND%
RC=$?
%ADDITIONALFILES_REMOVE%
cd / && rmdir "$TMPDIR" 2>/dev/null
exit $RC
