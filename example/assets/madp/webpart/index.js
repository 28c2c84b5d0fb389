{"type": "div", "children": [
  {"type": "web", "attr": {"src": "/web/index.html"}, "style": {"height": "600"}}
]}
