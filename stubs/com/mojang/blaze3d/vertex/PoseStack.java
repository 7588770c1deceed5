// Stand-in for Minecraft's PoseStack: keeps the translation, which the stand-in GuiGraphics records text with.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<double[]> stack = new ArrayDeque<>();
    private double[] current = {0, 0};

    public void pushPose() { stack.push(current.clone()); }

    public void popPose() { current = stack.pop(); }

    public void translate(double x, double y, double z) {
        current[0] += x;
        current[1] += y;
    }

    public void scale(float x, float y, float z) {}

    public double x() { return current[0]; }

    public double y() { return current[1]; }
}
