{"type": "div", "style": {"backgroundColor": "#FFFFFF"}, "children": [
  {"type": "text", "attr": {"value": "Welcome to the example app"}, "style": {"fontSize": "40"}},
  {"type": "image", "attr": {"src": "/home/logo.png"}, "style": {"width": "200", "height": "200"}},
  {"type": "weex-chart-pie", "attr": {"data": "[{\"color\":\"#1E88E5\",\"percent\":\"0.5\"},{\"color\":\"#43A047\",\"percent\":\"0.3\"},{\"color\":\"#FB8C00\",\"percent\":\"0.2\"}]"}, "style": {"width": "400", "height": "400"}}
]}
