#!/usr/bin/python3
# Replacement for the UNAS NAS's explorer API, which is not to be had: a CGI script that apache2 runs at "/" beside
# the WebDAV share. It answers the three calls the app makes, POST /?controller=explorer&operate=...:
#   isUNas                                                   -> {"data":{"result":true}}
#   createLink  path, type (download|upload), password, days, sender, message
#                                                            -> {"data":{"result":true,"uuid":...,"url":...}}
#   deleteLink  uuid = [{"uuid":...,"type":...}, ...]        -> {"data":{"result":true}}
# Links are kept in the file "links" beside the script (JSON, by uuid). While a file "refuse" is there, createLink
# answers {"data":{"result":false}}. The link's URL only names the link: the script serves no shared content.
import json
import os
import sys
import uuid
from urllib.parse import parse_qs

here = os.path.dirname(os.environ["SCRIPT_FILENAME"])
store = os.path.join(here, "links")
query = parse_qs(os.environ.get("QUERY_STRING", ""))
body = parse_qs(sys.stdin.buffer.read(int(os.environ.get("CONTENT_LENGTH") or 0)).decode())
para = {k: v[0] for k, v in body.items()}
links = json.load(open(store)) if os.path.exists(store) else {}
operate = query.get("operate", [""])[0]
data = {"result": True}
if operate == "createLink" and not os.path.exists(os.path.join(here, "refuse")):
    data["uuid"] = uuid.uuid4().hex
    data["url"] = "http://%s/?controller=share&uuid=%s" % (os.environ["HTTP_HOST"], data["uuid"])
    links[data["uuid"]] = para
elif operate == "deleteLink":
    for link in json.loads(para.get("uuid", "[]")):
        links.pop(link["uuid"], None)
elif operate != "isUNas":
    data["result"] = False
json.dump(links, open(store, "w"))
print("Content-Type: application/json\n")
print(json.dumps({"data": data}))
