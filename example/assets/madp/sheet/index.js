{"type": "div", "children": [{"type": "text", "attr": {"value": "A bottom sheet"}}]}
