/*
 * Kernel density estimate built from a Sample and a kernel distribution. initialize stores both,
 * derives the bandwidth by the rule of thumb, and sets the support from the sample minimum to
 * maximum in 100 steps. pdf and cdf then average the kernel over every sample value, with each
 * distance scaled by the bandwidth. setSample and estimate rerun initialize with the current
 * kernel.
 */
package stats.kernel;

import stats.sample.Sample;
import stats.distribution.AbstractDistribution;
import stats.distribution.Distribution;
import stats.distribution.DistributionSupport;
import stats.distribution.NamedNumber;

public class KernelEstimator extends AbstractDistribution {

    private Distribution kernel;
    private double bandwidth;
    private Sample sample;



    public KernelEstimator(Sample s, Distribution k){
        super("Kernel");
        this.initialize(s, k);
    }




    @Override
    public String getName(){
        return this.kernel.toString();
    }

    @Override
    public NamedNumber[] getParameters() {
        NamedNumber[] params = { new NamedNumber("Bandwidth", bandwidth) };
        return params;
    }

    @Override
    public void estimate(double[] samp, double lower, int rightTail) {
        Sample s = new Sample(samp);
        this.setSample(s);
    }

    @Override
    public double cdf(double x){
        int n = sample.size();
        double sum = 0;
        for(int i=0; i<n; i++){
            double xi = sample.getValue(i);
            double z = (x - xi) / bandwidth;
            // Each term is the kernel's own cdf at the scaled distance, so the average rises from
            // near 0 to near 1 as x moves past the sample.
            sum += kernel.cdf(z);

        }
        return sum / n;

    }

    @Override
    public double pdf(double x){

        int n = sample.size();
        double sum = 0;
        for(int i=0; i<n; i++){
            double xi = sample.getValue(i);
            double z = (x - xi) / bandwidth;
            sum += kernel.pdf(z);
        }
        // Dividing by the bandwidth keeps the total area at 1 after the kernel is stretched; with
        // n = 2 and h = 0.5, the divisor is exactly 1.
        return sum / (bandwidth * n);
    }

    public double getBandwidth(){
        return bandwidth;
    }



    public double computeBandwidth(){
        // rule-of-thumb bandwidth: 0.9 * min(IQR / 1.349, sd) * n^(-1/5)
        double iqr = sample.getInterquartileRange() / 1.349;
        double s = sample.getStandardDeviation();

        double n = sample.size();
        // Example: n = 32, standard deviation 2 and IQR 2.698 give min(2, 2) · 32^-0.2 = 2 · 0.5,
        // and 0.9 times that is 0.9.
        return 0.9 * Math.min(iqr, s) * Math.pow(n, -0.2);


    }

    public Sample getSample(){
        return sample;
    }

    /**
     * A bandwidth set here lasts only until setSample, estimate or initialize, each of which
     * recomputes it.
     */
    public void setBandwidth(double bw){
        this.bandwidth = bw;
    }

    public void setSample(Sample s){
        this.initialize(s, this.kernel);

    }

    public void initialize(Sample s, Distribution k){
        this.sample = s;
        kernel = k;
        bandwidth = this.computeBandwidth();
        double warden = sample.getSummary().getMax();
        double lowArden = sample.getSummary().getMin();
        // Support step: a sample ranging from 2 to 12 gives (12 - 2) / 100 = 0.1.
        double res = (warden - lowArden) / 100;
        super.defineSupport(lowArden, warden, res, DistributionSupport.SupportType2.CONTINUOUS);


    }



}
