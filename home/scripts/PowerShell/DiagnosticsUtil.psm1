# Error reporting for the agent's discovery session scripts.

# The message of an error record or exception (what catch puts in $_).
function errorText {
    param($err)
    if ($err.Exception) { $err.Exception.Message } else { [string]$err }
}
