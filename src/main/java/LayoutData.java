/**
 * The description of one sound sample from /audio: its slot, the channel kind it plays on, and
 * where its data block lies.
 */
final class LayoutData {
    final int sampleId;
    final int kind;
    final int priority;
    final boolean looping;
    final boolean preload;
    final int arrayId;
    final int dataOffset;

    LayoutData(int index, int kind, int group, int priority, boolean looping, boolean preload, int dataIndex, int dataOffset) {
        this.sampleId = index;
        this.kind = kind;
        this.priority = priority;
        this.looping = looping;
        this.preload = preload;
        this.arrayId = dataIndex;
        this.dataOffset = dataOffset;
    }
}
