public final class ElapsedTimer {
    public boolean running = false;
    public int limit = 0;
    public int elapsed = 0;
    private long lastTick = -1L; // used to compute elapsed time between updates

    public ElapsedTimer(int limit) {
        this.limit = limit;
    }

    // Start counting elapsed time from the given tick value.
    // Resets the elapsed amount and sets the timer to running.
    public final void start(long tick) {
        this.lastTick = tick; // record the starting point
        this.elapsed = 0;     // reset accumulated time
        this.running = true;  // enable counting
    }

    // Stop the timer from counting elapsed time.
    public final void stop() {
        this.running = false;
    }

    // Check if the timer has reached its limit.
    // Accumulates elapsed time since the last update and returns true
    // if the limit has been reached. The timer keeps counting until stopped.
    public final boolean hasElapsed(long tick) {
        if (this.running) {
            // Calculate time since last update and add to total
            if (this.lastTick >= 0L) {
                // Ticks are summed in whatever unit the caller passes. start(1000) followed by
                // hasElapsed(1250) gives elapsed 250. With a limit of 200 every later call also
                // returns true until stop or start is called.
                this.elapsed = (int)((long)this.elapsed + (tick - this.lastTick));
            }
            this.lastTick = tick;
            
            // Return true when limit is reached
            if (this.elapsed >= this.limit) {
                return true;
            }
        }
        return false;
    }
}
