/*
 * Computes growing retry delays: each nextDelay call takes initialDelay times multiplier raised to
 * the current attempt count, then increments the count. If jitter is set, the delay is randomly
 * shifted up or down, and the result is capped at maxDelay. reset rewinds the count so the next
 * delay starts again from initialDelay.
 */
package app.backoff;

import java.math.BigDecimal;
import java.math.BigInteger;

public class ExponentialBackoff {
    
    private int attempts;
    private double jitter;
    private long initialDelay = 100;
    private long maxDelay = 10000;
    private int multiplier = 2;
    
    public long nextDelay() {
        BigInteger n = BigInteger.valueOf(initialDelay);
        BigInteger m = BigInteger.valueOf(multiplier);
        // BigInteger keeps the power from overflowing; with defaults, attempts 0,1,2,3 give 100,
        // 200, 400 and 800, and attempt 7 gives 12800, which the cap lowers to 10000.
        BigInteger delay = n.multiply(m.pow(attempts++));
        if(jitter != 0.0) {
            // Random jitter, subtracted or added depending on the same random value
            double rand = Math.random();
            BigDecimal jitterDecimal = BigDecimal.valueOf(rand).multiply(BigDecimal.valueOf(jitter));
            BigDecimal delayDecimal = new BigDecimal(delay);
            // The first decimal digit of the same random value picks the sign: for example, rand
            // 0.37 gives floor 3, which is odd, so the delay is raised by 0.37 times jitter times
            // delay.
            int floor = (int)Math.floor(rand *10.0);
            BigInteger jitterInteger = jitterDecimal.multiply(delayDecimal).toBigInteger();
            if((floor & 1) == 0) {
                delay = delay.subtract(jitterInteger);
            } else {
                delay = delay.add(jitterInteger);
            }
        }
        // The cap is applied after jitter, so an added jitter can never push the result past
        // maxDelay.
        return delay.min(BigInteger.valueOf(maxDelay)).longValue();
    }
    
    public int getAttempts() {
        return this.attempts;
    }
    
    public void reset() {
        this.attempts = 0;
    }
    
    public ExponentialBackoff setJitter(double jitter) {
        this.jitter = jitter;
        return this;
    }

    public ExponentialBackoff setMaxDelay(long maxDelay) {
        this.maxDelay = maxDelay;
        return this;
    }

    public ExponentialBackoff setInitialDelay(long initialDelay) {
        this.initialDelay = initialDelay;
        return this;
    }
    
}
