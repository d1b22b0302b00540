-- Stand-in for the chat server the app logs in to (an Openfire server): prosody from Debian,
-- started by ./start. Virtual host im.example (R.string.openfire_url) on 127.0.0.1:5222, no TLS,
-- plain login as Smack 3 does it, accounts stored in plain text under /tmp/taxi-prosody.
run_as_root = true
certificates = "/tmp/taxi-prosody"
data_path = "/tmp/taxi-prosody/data"
log = { info = "*console" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"

modules_enabled = { "roster", "saslauth", "disco", "ping", "presence" }
modules_disabled = { "s2s", "tls" }

VirtualHost "im.example"
