{"type": "div", "children": [
  {"type": "weex-chart-pie", "attr": {"data": "[{\"color\":\"#ff0000\",\"percent\":\"0.25\"},{\"percent\":\"0.5\"},{\"color\":\"red\",\"percent\":\"0.5\"},{\"color\":\"#00ff00\",\"percent\":\"0.5\"},{\"color\":\"#0000ff\",\"percent\":\"0.25\"}]"}, "style": {"width": "400", "height": "400"}},
  {"type": "weex-chart-line", "attr": {"margin": "40", "ylabel": "0,10,20,30,40", "xlabel": "Q1,Q2,Q3,Q4,Q5", "data": "0,20,10,40,30"}, "style": {"width": "440", "height": "440"}},
  {"type": "weex-lockview", "style": {"width": "300", "height": "300"}}
]}
