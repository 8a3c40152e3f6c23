// Stand-in for Forge's net.minecraftforge.event.network.CustomPayloadEvent: the context a channel handler gets with a payload.
package net.minecraftforge.event.network;

import java.util.concurrent.Executor;

public final class CustomPayloadEvent {
    private CustomPayloadEvent() {
    }

    public static final class Context {
        private final Executor mainThread;

        public Context(Executor mainThread) {
            this.mainThread = mainThread;
        }

        public void enqueueWork(Runnable work) {
            mainThread.execute(work);
        }
    }
}
