/**
 * Paces a loop to a fixed frame rate; fps must be positive, since the constructor divides 1000 by
 * it to get whole milliseconds per frame. tick at the start of a frame adds one frame's time to
 * budget and records the clock, and waitForFrame at the end subtracts the time spent and sleeps
 * off the rest in 10 ms steps. Leftover budget, positive or negative, carries into the next frame,
 * so a slow frame shortens later waits, and isLagging reports whether budget is above 0.
 * waitForFrame does nothing unless tick ran since the last wait.
 */
public final class FrameTimer {
    public int fps;
    public int budget;
    public long lastTime;
    public int frameMillis;
    public boolean running = false;

    public FrameTimer(int fps) {
        this.setFps(fps);
    }

    private void setFps(int fps) {
        this.fps = fps;
        this.frameMillis = 1000 / this.fps;
        this.budget = 0;
        this.running = false;
    }

    private void recordTime(long now) {
        this.lastTime = now;
        this.budget += this.frameMillis;
        this.running = true;
    }

    public final void tick() {
        this.recordTime(System.currentTimeMillis());
    }

    public final boolean isLagging() {
        return this.budget > 0;
    }

    public final void waitForFrame() {
        if (this.running) {
            this.running = false;
            this.budget -= System.currentTimeMillis() - this.lastTime;
            if (this.budget > 10) {
                do {
                    long start = System.currentTimeMillis();

                    try {
                        Thread.sleep(10L);
                    } catch (Exception e) {
                    }

                    if (this.budget > 0) {
                        this.budget -= System.currentTimeMillis() - start;
                    }
                } while(this.budget > 10);
            } else if (this.budget > 0) {
                try {
                    Thread.sleep(10L);
                } catch (Exception e) {
                }
                this.budget -= 10;
            } else {
                try {
                    Thread.yield();
                } catch (Exception e) {
                }
            }
        }

    }
}
