// Stand-in for the platform's tree control: holds the ids of the nodes the tree shows.
package kd.bos.form.control;

import java.util.List;

public class TreeView {

    private final List<String> nodeIds;

    public TreeView(List<String> nodeIds) {
        this.nodeIds = nodeIds;
    }

    public List<String> getNodeIds() {
        return nodeIds;
    }
}
