{"type": "div", "style": {"backgroundColor": "#FFFFFF"}, "children": [
  {"type": "text", "attr": {"value": "Welcome to the example app"}, "style": {"fontSize": "40"}},
  {"type": "image", "attr": {"src": "/home/logo.png"}, "style": {"width": "200", "height": "200"}}
]}
