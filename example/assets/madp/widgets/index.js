{"type": "div", "children": [
  {"type": "weex-chart-line", "attr": {"margin": "40", "ylabel": "0,10,20,30,40", "xlabel": "Q1,Q2,Q3,Q4,Q5", "data": "0,20,10,40,30"}, "style": {"width": "440", "height": "440"}},
  {"type": "weex-lockview", "style": {"width": "300", "height": "300"}}
]}
