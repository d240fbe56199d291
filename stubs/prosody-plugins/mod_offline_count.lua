-- Local Prosody plugin for the test XMPP server (not part of Prosody): the XEP-0013 message count.
-- Smack's OfflineMessageManager.getMessageCount() sends disco#info for the node
-- "http://jabber.org/protocol/offline" (to the user's own account or to the server) and reads
-- the form field "number_of_messages". Prosody has no XEP-0013; this answers that node with the
-- number of messages held for the user in mod_offline's store.
local st = require "util.stanza";

local node_offline = "http://jabber.org/protocol/offline";
local offline_store = module:open_store("offline", "archive");

module:add_feature(node_offline);

local function count_for(username)
	local n = 0;
	local iter = offline_store:find(username);
	if iter then
		for _ in iter do n = n + 1; end
	end
	return n;
end

local function answer(event)
	if event.node ~= node_offline then return; end
	local username = event.origin.username;
	if not username then return; end
	event.reply:tag("identity", { category = "automation", type = "message-list" }):up()
		:tag("feature", { var = node_offline }):up()
		:tag("x", { xmlns = "jabber:x:data", type = "result" })
			:tag("field", { var = "FORM_TYPE", type = "hidden" }):text_tag("value", node_offline):up()
			:tag("field", { var = "number_of_messages" }):text_tag("value", tostring(count_for(username))):up()
		:up();
	event.exists = true;
end

module:hook("account-disco-info-node", answer);
module:hook("host-disco-info-node", answer);
