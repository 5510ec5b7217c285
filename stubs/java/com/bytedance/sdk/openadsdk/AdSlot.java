// Stand-in for the Pangle SDK (stubs/): an ad request slot.
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    public String codeId;
    public float width, height;

    public static class Builder {
        public AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) {
            slot.codeId = codeId;
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            slot.width = width;
            slot.height = height;
            return this;
        }

        public AdSlot build() {
            return slot;
        }
    }
}
