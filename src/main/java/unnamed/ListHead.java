package unnamed;

/**
 * Sentinel head of a circular list. A walk ends on returning here.
 */
public final class ListHead extends ListNode implements ListItem {
    @Override
    public boolean isSentinel() {
        return true;
    }

    @Override
    public @NotNullValue String toString() {
        return super.toString();
    }

    public final @NotNullValue
    String describeList(@NotNullValue String key) {
        StringBuilder builder = new StringBuilder();
        builder.append("List{");
        builder.append(key);
        builder.append("}[");
        boolean first = true;
        // Starts at the node after this head and prints only ValueNode entries, comma separated,
        // as "List{k}[a, b]".
        for (LinkedNode cur = (LinkedNode) getNext(); !Checks.areEqual(cur, this); cur = cur.getNextNode()) {
            if (cur instanceof ValueNode) {
                ValueNode node = (ValueNode) cur;
                if (first) {
                    first = false;
                } else {
                    builder.append(", ");
                }

                builder.append(node);
            }
        }

        return builder.append("]").toString();
    }

    @Override
    public @NotNullValue ListHead getSelf() {
        return this;
    }
}
