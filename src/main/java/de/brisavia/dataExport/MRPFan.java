/*
 * Simulates two correlated mean-reverting log-price processes on a scenario fan and writes the
 * result to a GDX file. Each process takes exact Ornstein-Uhlenbeck steps with a unit time step.
 * All the work happens in the constructor: it opens the file through openGDX, then writes four
 * symbols in turn, each between DataWriteStrStart and DataWriteDone, and finally closes the file.
 * The symbols are p_randVar (price levels per process and node), corr (a reciprocal scaling per
 * process), anc (each node's predecessor) and tn (time point per node). Node N1 is the shared
 * root, and every scenario is its own chain of nT-1 nodes hanging from it; main fills the
 * constructor arguments from positional arguments or defaults.
 */
package de.brisavia.dataExport;

import com.gams.api.gdx;

import java.io.IOException;
import java.util.Random;

/**
 * Simple random fan generation
 *
 */
public class MRPFan {

    /**
     * Default only; the constructor overwrites it, as it does outputFileName, volatility1 and
     * lambda1.
     */
    private int nScen = 10000;
    private String outputFileName = "d:\\temp\\test.gdx";
    Random random = new Random();
    /**
     * Created by openGDX; every later write in the constructor goes through it, so openGDX must
     * run first.
     */
    private  gdx gdxio = null;
    /**
     * Index tuple for DataWriteStr: ele[0] holds the process (P1/P2) or time label, ele[1] the
     * node; only as many leading entries as the symbol's dimension are filled.
     */
    private String [] ele = new String[20];
    /**
     * Value record for DataWriteStr; only vals[0] is set, holding the written value (0 for the
     * sets anc and tn).
     */
    private double [] vals = new double[10];
    double volatility1 = 0.22;
    double lambda1 = 0.22;


    public MRPFan(int nT, int nScen, String outputFileName, double mean1, double start1, double volatility1,double lambda1,
    		double mean2, double start2, double volatility2,double lambda2,
    		double corr) {

        this.nScen = nScen;
        // Must be set before openGDX, which reads it to open the output.
        this.outputFileName = outputFileName;

        // The processes run on log prices; levels are restored with Math.exp when written.
        double price10 = Math.log(start1);
        double price20 = Math.log(start2);
        double meanLog1 = Math.log(mean1);
        double meanLog2 = Math.log(mean2);
        this.volatility1 = volatility1;
        this.lambda1 = lambda1;

        
        // Root node plus nT-1 nodes per scenario; e.g. nT=3, nScen=2 gives 5 nodes, labelled
        // N1..N5.
        int nNode = (nT-1) * this.nScen + 1;
        double [] prices1= new double [nNode];
        double [] prices2= new double [nNode];



        try {
            openGDX();
        } catch (IOException e) {
            e.printStackTrace();
            // On an open failure nothing is written and the constructor ends early.
            return;
        }


        // Two-dimensional parameter over (process, node); a zero return means the symbol could not
        // be started, which is only reported.
        if (gdxio.DataWriteStrStart("p_randVar","Random realizations",2,1,0)==0) {
            System.out.println("error on OpenWriteStrStart ");
        } else
            System.out.println("OpenWriteStrStart p_randVar succeeded");

        // iNode is the zero-based array index; the matching GDX label is N(iNode+1).
        int iNode =0;
        prices1[0] = price10;
        prices2[0] = price20;
        vals[0] = Math.exp(price10);
        ele[0] = "P1";
        ele[1] = "N1";
        gdxio.DataWriteStr(ele,vals);
        vals[0] = Math.exp(price20);
        ele[1] = "N1";
        ele[0] = "P2";
        gdxio.DataWriteStr(ele,vals);
        iNode++;

        double deltat = 1;
        // Exact OU step for deltat=1: x' = x*e^-λ + m*(1-e^-λ) + σ*s*ε with s =
        // sqrt((1-e^-2λ)/(2λ)); for λ=0.22, e^-0.22 ≈ 0.8025 and s ≈ 0.8995.
        double exp_minus_lambda_deltat1 = Math.exp(-lambda1 * deltat);
        double wiener_corr1 = Math.sqrt((1-Math.exp(-2*lambda1 * deltat))/(2*lambda1));
        double  simMean1 = 0, simMeanExp1=0, sumSquared1=0;
        double exp_minus_lambda_deltat2 = Math.exp(-lambda2 * deltat);
        double wiener_corr2 = Math.sqrt((1-Math.exp(-2*lambda2 * deltat))/(2*lambda2));
        double  simMean2 = 0, simMeanExp2=0, sumSquared2=0;

        // With λ=0 the wiener_corr formula is 0/0 (NaN), so it is replaced by 1, giving x' = x +
        // σ*ε; the mean term is already multiplied by zero.
        if (lambda1 == 0) {
            meanLog1 = 0; // no mean reversion: plain random walk
            wiener_corr1 = 1;
        }
        if (lambda2 == 0) {
        	meanLog2 = 0; // no mean reversion: plain random walk
            wiener_corr2 = 1;
        }
        
        // Fixed seed: every run with the same arguments produces the same fan.
        random.setSeed(0);

        System.out.println("Start price " + start1 +",  mean price " + meanLog1);
        System.out.println("Number of time point "+ nT + 
        		", number of scenarios " + nScen 
        		+ ", resulting number of nodes " + nNode);
        System.out.println("Var of wiener process 1 " + volatility1 + ", speed of mean reversion 1 " + lambda1);
        System.out.println("wienerCorr 1 " + wiener_corr1 +  ", exp_minus_lambda_deltat " + Math.exp(-lambda1 * deltat));
        System.out.println("Var of wiener process 2 " + volatility2 + ", speed of mean reversion 2 " + lambda2);
        System.out.println("wienerCorr 2 " + wiener_corr2 +  ", exp_minus_lambda_deltat " + Math.exp(-lambda2 * deltat));
        System.out.println("Correlation " + corr);

        for (int iScen = 0; iScen < nScen; iScen++) {
            // Each scenario restarts from the root's log price, which makes the tree a fan rather
            // than a branching tree.
            double lastPrice1 = price10;
            double lastPrice2 = price20;
            for (int iT = 1; iT< nT; iT++) {
            	// err1 drives process 1; process 2 uses corr*err1 + sqrt(1-corr²)*err2, a standard
            	// normal with correlation corr to err1, which needs |corr| ≤ 1.
            	double err1 = random.nextGaussian();
            	double err2 = random.nextGaussian();
            	prices1[iNode] = lastPrice1 * exp_minus_lambda_deltat1+
            			meanLog1 *(1-exp_minus_lambda_deltat1)+ 
            			this.volatility1 * wiener_corr1
            			* err1 ;
                lastPrice1 = prices1[iNode];
                vals[0] = Math.exp(prices1[iNode]);
                ele[1] = "N"+(iNode+1);
                ele[0] = "P1";
                gdxio.DataWriteStr(ele,vals);
                // simMean sums log prices; simMeanExp and sumSquared sum the levels and squared
                // levels for the statistics below.
                simMean1 += prices1[iNode];
                simMeanExp1 += vals[0];
                sumSquared1 += vals[0] * vals[0];
                //second price
                prices2[iNode] = lastPrice2 * exp_minus_lambda_deltat2+
                		meanLog2 *(1-exp_minus_lambda_deltat2)+ volatility2 * wiener_corr2
                        * (corr*err1 + Math.sqrt(1-corr*corr)*err2);
                lastPrice2 = prices2[iNode];
                vals[0] = Math.exp(prices2[iNode]);
                ele[0] = "P2";
                gdxio.DataWriteStr(ele,vals);
                simMean2 += prices2[iNode];
                simMeanExp2 += vals[0];
                sumSquared2 += vals[0] * vals[0];

                iNode++;
            }

        }

        gdxio.DataWriteDone();
        iNode--; // the sums cover the simulated nodes only, not the root
        // Sample mean and (n-1) variance of the levels over the nNode-1 simulated nodes, computed
        // as sum of squares minus sum²/n; CV is the standard deviation over the mean.
        double simAV1 = simMeanExp1 / (iNode);
        double simVar1 = (sumSquared1 - simMeanExp1 * simMeanExp1 / iNode) / (iNode - 1);
        double CV = Math.sqrt(simVar1) / simAV1;
        // Without mean reversion there is no target level to compare against, so the given mean is
        // not printed.
        if (lambda1 != 0)
            System.out.println("sim. log(mean) : "+ (simMean1  / iNode) + " given log(mean) " +   mean1 +
                    ", simulated mean "+ simAV1 + ", var " + simVar1 + ", CV " + CV);
        else
            System.out.println("sim. log(mean) : "+ (simMean1  / iNode) + " simulated mean "+ simAV1 + ", var " + simVar1 + ", CV " + CV);

        double simAV2 = simMeanExp2 / (iNode);
        double simVar2 = (sumSquared2 - simMeanExp2 * simMeanExp2 / iNode) / (iNode - 1);
        CV = Math.sqrt(simVar2) / simAV2;
        if (lambda2 != 0)
            System.out.println("sim. log(mean) : "+ (simMean2  / iNode) + " given log(mean) " +   mean2 +
                    ", simulated mean "+ simAV2 + ", var " + simVar2 + ", CV " + CV);
        else
            System.out.println("sim. log(mean) : "+ (simMean2  / iNode) + " simulated mean "+ simAV2 + ", var " + simVar2 + ", CV " + CV);

        //writing correction for means.
        if (gdxio.DataWriteStrStart("corr","Correction for log process compared to level",1,1,0)==0) {
            System.out.println("error on OpenWriteStrStart ");
        } else
            System.out.println("OpenWriteStrStart corr succeeded");

        ele[0] = "P1";
        // Writes nScen divided by the sum of all simulated levels of the process, i.e. the
        // reciprocal of that sum averaged per scenario; corr is a one-dimensional parameter over
        // P1/P2.
        vals[0] = 1/(simMeanExp1/nScen);
        gdxio.DataWriteStr(ele,vals);
        ele[0] = "P2";
        vals[0] = 1/(simMeanExp2/nScen);
        gdxio.DataWriteStr(ele,vals);


        gdxio.DataWriteDone();


        // Set (type 0) of pairs (node, predecessor).
        if (gdxio.DataWriteStrStart("anc","Ancestor matrix",2,0,0)==0) {
            System.out.println("error on OpenWriteStrStart ");
        } else
            System.out.println("OpenWriteStrStart anc succeeded");


        // Labels are 1-based here; with nT=3, nScen=2 the pairs are N2-N1, N3-N2, N4-N1, N5-N4,
        // matching the order in which nodes were simulated.
        iNode=2;
        //first node (scenario 1; time point 1) has no ancestor , therefore start with 2
        int lastNode = 1;
        vals[0] = 0;
        for (int iScen = 0; iScen < nScen; iScen++) {
            for (int iT = 1; iT< nT; iT++) {
                ele[0] = "N"+iNode;
                ele[1] = "N"+lastNode;
                lastNode = iNode;
                iNode ++;
                gdxio.DataWriteStr(ele,vals);
            }
            // The next scenario again hangs off the root.
            lastNode = 1;
        }

        gdxio.DataWriteDone();

        if (gdxio.DataWriteStrStart("tn","Link between time points and  nodes",2,0,0)==0) {
            System.out.println("error on OpenWriteStrStart ");
        } else
            System.out.println("OpenWriteStrStart tn succeeded");
        vals[0] = 0;
         // The root belongs to T1; a simulated node at step iT is labelled T(iT+1), e.g. N2→T2,
         // N3→T3, N4→T2 for nT=3.
         ele[0] = "T1";
         ele[1] = "N1";
         gdxio.DataWriteStr(ele,vals);
        iNode=2;
        for (int iScen = 0; iScen < nScen; iScen++) {
            for (int iT = 1; iT< nT; iT++) {
                ele[0] = "T"+(iT+1);
                ele[1] = "N"+(iNode++);
                gdxio.DataWriteStr(ele,vals);
            }
        }
        gdxio.DataWriteDone();

        // Close finalizes the file, after all four symbols have been ended with DataWriteDone.
        gdxio.Close();
        System.out.println("Done");
    }

    public void openGDX() throws IOException {

        String [] msg = new String[1];
        gdxio = new gdx();
        // Loads the GDX library from the current directory; msg receives an error text that is not
        // checked here.
        gdxio.CreateD(".",msg);

        int [] rcc = new int[1];
        String gdxFileName = outputFileName;
        // OpenWriteEx returns 0 on failure and puts the error code in rcc[0]; "mySelf" is recorded
        // as the file's producer.
        if ( 0==gdxio.OpenWriteEx(gdxFileName, "mySelf", 1,rcc)) {
            System.out.println("error on OpenWrite " + rcc[0]);
            throw new IOException("error on OpenWrite " + rcc[0]);
        } else {
          System.out.println(gdxFileName  + " opened");
        }
    }

    public static void main(String[] args) {
        // Positional arguments: nT nScen output [mean start [volatility lambda [mean2 start2
        // volatility2 lambda2 corr]]]; a later group is read only when the argument count reaches
        // it.
        int nT=24, nScen = 10000;
        String output = "d:\\temp\\mrp.gdx";
        if (args.length > 2) {
            nT = Integer.parseInt(args[0]);
            nScen =  Integer.parseInt(args[1]);
            output = args[2];
        }
        double mean = 1;
        double start = 1;
        if (args.length > 4) {
            mean =  Double.parseDouble(args[3]);
            start =  Double.parseDouble(args[4]);
        }
        double var = 0.22;
        double lambda = 0.22;
        if (args.length > 6) {
            var =  Double.parseDouble(args[5]);
            lambda =  Double.parseDouble(args[6]);
        }
        double mean2 = 0;
        double var2 = 0;
        double lambda2 = 0;
        double start2 = 0;
        double corr = 0;
        // The second process's values are read only with all twelve arguments; otherwise fixed
        // defaults replace the zero initialisations.
        if (args.length > 11) {
            mean2 =  Double.parseDouble(args[7]);
            start2 =  Double.parseDouble(args[8]);
            var2 =  Double.parseDouble(args[9]);
            lambda2 =  Double.parseDouble(args[10]);
            corr =  Double.parseDouble(args[11]);
        } else{
            mean2 = 2;
            start2 = 2;
            var2 = 0.22;
            lambda2 = 0.22;
            corr = 0;
        }
        System.err.println(" 2 "+ mean2 + ", "+ start2 + ", "+ var2 + ", "+ lambda2
        		+ ", "+ corr);

        new MRPFan(nT, nScen, output, mean, start, var, lambda,
        		mean2, start2, var2, lambda2,
        		corr);

    }
}
