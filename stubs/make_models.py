# Stand-in SCRFD models: no registry serves the real ones, so this writes small ONNX graphs that
# take the detector's input (1 x 3 x S x S, (pixel - 127.5) / 128) and return what
# ScrfdDetector.decode reads: one score output per stride, then one l,t,r,b output per stride.
# Rule: a pixel is marked when it is pure green (faces) or pure red (persons). A cell's score is
# the marked fraction of its stride x stride area, repeated for each anchor; its box is the cell
# itself (l = t = 0, r = b = 1 stride). A plain image scores 0.
# Run with Debian's python3-onnx:  python3 stubs/make_models.py
import onnx
from onnx import TensorProto, helper as h

def model(path, marker, strides, anchors):
    nodes, outs_s, outs_b = [], [], []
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
    for s in strides:
        p = f"s{s}"
        nodes.append(h.make_node("AveragePool", ["mask"], [p + "pool"], kernel_shape=[s, s], strides=[s, s]))
        nodes.append(h.make_node("Reshape", [p + "pool", "col"], [p + "c"]))
        nodes.append(h.make_node("Concat", [p + "c"] * anchors, [p + "a"], axis=1))
        nodes.append(h.make_node("Reshape", [p + "a", "col"], ["score" + p]))
        nodes.append(h.make_node("Mul", ["score" + p, "zero"], [p + "z"]))
        nodes.append(h.make_node("Add", [p + "z", "one"], [p + "o"]))
        nodes.append(h.make_node("Concat", [p + "z", p + "z", p + "o", p + "o"], ["bbox" + p], axis=1))
        outs_s.append(h.make_tensor_value_info("score" + p, TensorProto.FLOAT, ["n" + p, 1]))
        outs_b.append(h.make_tensor_value_info("bbox" + p, TensorProto.FLOAT, ["n" + p, 4]))
    consts = [h.make_tensor("half", TensorProto.FLOAT, [], [0.5]), h.make_tensor("two", TensorProto.FLOAT, [], [2.0]),
              h.make_tensor("zero", TensorProto.FLOAT, [], [0.0]), h.make_tensor("one", TensorProto.FLOAT, [], [1.0]),
              h.make_tensor("col", TensorProto.INT64, [2], [-1, 1])]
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
