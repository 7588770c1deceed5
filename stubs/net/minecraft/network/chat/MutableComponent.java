// Stand-in for Minecraft's MutableComponent: a component that takes appended siblings.
package net.minecraft.network.chat;

public class MutableComponent extends Component {
    MutableComponent(String text, String key, String fallback, Object[] args) {
        super(text, key, fallback, args);
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }
}
