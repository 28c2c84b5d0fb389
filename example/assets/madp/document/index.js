{"type": "div", "children": [
  {"type": "weex-document", "attr": {"src": "/home/logo.png", "filename": "logo", "filetype": "png"}, "style": {"height": "300"}},
  {"type": "weex-document", "attr": {"src": "/web/index.html", "filename": "notes", "filetype": "pdf"}, "style": {"height": "300"}},
  {"type": "weex-document", "attr": {"src": "/web/index.html", "filename": "../outside", "filetype": "pdf"}, "style": {"height": "300"}}
]}
