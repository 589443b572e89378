# XML text for the agent's discovery session scripts.

# Text with the XML special characters escaped.
function xmlEscape {
    param($text)
    [System.Security.SecurityElement]::Escape([string]$text)
}

# <name>text</name>, the text escaped.
function xmlElement {
    param($name, $text)
    '<' + $name + '>' + (xmlEscape $text) + '</' + $name + '>'
}
