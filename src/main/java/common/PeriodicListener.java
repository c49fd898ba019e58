/*
 * Callback for the microphone sampler, called once for each buffer it reads.
 */
package common;

/* Receives each buffer of microphone samples that the sampler reads. */
public interface PeriodicListener {
    void processSamples(short[] samples);
}
