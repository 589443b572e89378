# Helpers for scripts that run on a pooled session: the agent rewrites "exit" in them to
# handleExit, because exit would end the shared session.

function handleExit {
    param($code)
    if ($code) {
        throw "Script ended with exit code $code"
    }
}
