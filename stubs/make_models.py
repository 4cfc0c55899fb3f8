# Stand-in SCRFD models: no registry serves the real ones, so this writes small ONNX graphs that
# take the detector's input (1 x 3 x S x S, (pixel - 127.5) / 128) and return what
# ScrfdDetector.decode reads: one score output per stride, then one l,t,r,b output per stride.
# Rule: a pixel is marked when it is pure green (faces) or pure red (persons). On the 8 px grid a
# cell is marked when over half of it is; each cell's box runs to the edges of the marked run of
# cells that holds it, in its row (left, right) and its column (top, bottom), so every cell of a
# marked rectangle puts the same box around it. A cell of any stride scores the marked fraction of
# its stride x stride area when the 8 px cell at its anchor is marked, else 0, repeated for each
# anchor with that anchor's box. A plain image scores 0.
# Run with Debian's python3-onnx:  python3 stubs/make_models.py
import onnx
from onnx import TensorProto, helper as h

def model(path, marker, strides, anchors):
    nodes, outs_s, outs_b, consts = [], [], [], []
    chans = ["R", "G", "B"]
    nodes.append(h.make_node("Split", ["x"], chans, axis=1, split=[1, 1, 1]))
    terms = []
    for c in chans:
        if c == marker:
            terms.append(c)
        else:
            nodes.append(h.make_node("Neg", [c], [c + "n"])); terms.append(c + "n")
    nodes.append(h.make_node("Min", terms, ["m0"]))
    nodes.append(h.make_node("Sub", ["m0", "half"], ["m1"]))
    nodes.append(h.make_node("Relu", ["m1"], ["m2"]))
    nodes.append(h.make_node("Mul", ["m2", "two"], ["mask"]))
    # Run edges on the 8 px grid: X counts cells from the left (1, 2, ...), Xr from the right; a
    # max pool over the 80 cells before (or after) a cell finds the nearest unmarked one.
    nodes.append(h.make_node("AveragePool", ["mask"], ["f8"], kernel_shape=[8, 8], strides=[8, 8]))
    nodes.append(h.make_node("Sub", ["f8", "half"], ["f8h"]))
    nodes.append(h.make_node("Relu", ["f8h"], ["f8r"]))
    nodes.append(h.make_node("Ceil", ["f8r"], ["m8"]))
    nodes.append(h.make_node("Sub", ["one", "m8"], ["inv"]))
    nodes.append(h.make_node("Mul", ["m8", "zero"], ["m8z"]))
    nodes.append(h.make_node("Add", ["m8z", "one"], ["ones"]))
    for d, axis, before, after in [("l", "ax3", [0, 79, 0, 0], 0), ("r", "ax3", [0, 0, 0, 79], 1),
                                   ("t", "ax2", [79, 0, 0, 0], 0), ("b", "ax2", [0, 0, 79, 0], 1)]:
        nodes.append(h.make_node("CumSum", ["ones", axis], [d + "i"], reverse=after))
        nodes.append(h.make_node("Mul", [d + "i", "inv"], [d + "u"]))
        kernel = [1, 80] if axis == "ax3" else [80, 1]
        nodes.append(h.make_node("MaxPool", [d + "u"], [d + "e"], kernel_shape=kernel, pads=before))
        nodes.append(h.make_node("Sub", [d + "i", d + "e"], [d + "s"]))
        # Counted from the left or top, the anchor sits one cell past its count.
        if after: nodes.append(h.make_node("Identity", [d + "s"], [d + "c"]))
        else: nodes.append(h.make_node("Sub", [d + "s", "one"], [d + "c"]))
    for s in strides:
        p = f"s{s}"
        nodes.append(h.make_node("AveragePool", ["mask"], [p + "pool"], kernel_shape=[s, s], strides=[s, s]))
        step = h.make_tensor(p + "step", TensorProto.INT64, [2], [s // 8, s // 8])
        consts.append(step)
        nodes.append(h.make_node("Slice", ["m8", "start", "end", "axes", p + "step"], [p + "m"]))
        nodes.append(h.make_node("Mul", [p + "pool", p + "m"], [p + "sc"]))
        nodes.append(h.make_node("Reshape", [p + "sc", "col"], [p + "c"]))
        nodes.append(h.make_node("Concat", [p + "c"] * anchors, [p + "a"], axis=1))
        nodes.append(h.make_node("Reshape", [p + "a", "col"], ["score" + p]))
        scale = h.make_tensor(p + "unit", TensorProto.FLOAT, [], [8.0 / s])
        consts.append(scale)
        sides = []
        for d in "ltrb":
            nodes.append(h.make_node("Slice", [d + "c", "start", "end", "axes", p + "step"], [p + d]))
            nodes.append(h.make_node("Mul", [p + d, p + "unit"], [p + d + "u"]))
            nodes.append(h.make_node("Reshape", [p + d + "u", "col"], [p + d + "c"]))
            nodes.append(h.make_node("Concat", [p + d + "c"] * anchors, [p + d + "a"], axis=1))
            nodes.append(h.make_node("Reshape", [p + d + "a", "col"], [p + d + "k"]))
            sides.append(p + d + "k")
        nodes.append(h.make_node("Concat", sides, ["bbox" + p], axis=1))
        outs_s.append(h.make_tensor_value_info("score" + p, TensorProto.FLOAT, ["n" + p, 1]))
        outs_b.append(h.make_tensor_value_info("bbox" + p, TensorProto.FLOAT, ["n" + p, 4]))
    consts += [h.make_tensor("half", TensorProto.FLOAT, [], [0.5]), h.make_tensor("two", TensorProto.FLOAT, [], [2.0]),
              h.make_tensor("zero", TensorProto.FLOAT, [], [0.0]), h.make_tensor("one", TensorProto.FLOAT, [], [1.0]),
              h.make_tensor("col", TensorProto.INT64, [2], [-1, 1]),
              h.make_tensor("ax2", TensorProto.INT64, [], [2]), h.make_tensor("ax3", TensorProto.INT64, [], [3]),
              h.make_tensor("start", TensorProto.INT64, [2], [0, 0]), h.make_tensor("end", TensorProto.INT64, [2], [1 << 30, 1 << 30]),
              h.make_tensor("axes", TensorProto.INT64, [2], [2, 3])]
    x = h.make_tensor_value_info("x", TensorProto.FLOAT, [1, 3, "S", "S"])
    graph = h.make_graph(nodes, "scrfd_stand_in", [x], outs_s + outs_b, consts)
    m = h.make_model(graph, opset_imports=[h.make_opsetid("", 11)])
    m.ir_version = 7
    onnx.checker.check_model(m)
    onnx.save(m, path)

out = "src/main/assets/models/"
model(out + "scrfd_10g_bnkps.onnx", "G", [8, 16, 32], 2)
model(out + "det_2.5g.onnx", "G", [8, 16, 32], 2)
model(out + "scrfd_person_2.5g.onnx", "R", [8, 16, 32, 64, 128], 1)
