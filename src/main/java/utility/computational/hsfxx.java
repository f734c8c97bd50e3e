package utility.computational;

/**
 * 计算消涡器的空化数 σ
 * 计算消涡器的流速 V
 */
public class hsfxx {

    private double π = 3.14;
    private double g = 9.81;

    private double Pa = 10;
    private double Pv = 0.23;
    private double D;

    public hsfxx(double D) {
        this.D = D;
    }

    /**
     * 无量纲，Kv值：方根法
     *
     * @param Q    流量：m³/h
     * @param FQYL 阀前压力
     * @param FHYL 阀后压力
     * @return Kv值
     */
    public long getKvValue(double Q, double FQYL, double FHYL) {
        // Kv = Q / sqrt(ΔP/10), so pressures are read in units where 10 equals one bar step; e.g.
        // Q=1108, ΔP=30 gives 1108/sqrt(3) ≈ 640. Equal pressures divide by zero.
        return utility.tools.Math.round((Q / Math.sqrt((FQYL - FHYL) / 10)), 0).longValue();
    }


    /**
     * 计算消涡器的流速
     *
     * @param Q 流量，m³/h
     * @return 流速，m/s
     */
    public double getV(double Q) {
        double temp = Q / 3600;        //m³/s
        // D is in millimetres, hence /1000; e.g. Q=1108, D=1200 gives about 0.27 m/s.
        return utility.tools.Math.round((4 * temp) / (π * (D / 1000) * (D / 1000)), 2);
    }

    /**
     * 无量纲，空化参数 σ
     *
     * @param P2   静压，应选取消涡器入口管道为基准的静压
     * @param Q    流量
     * @param FQYL 阀前压力
     * @param FHYL 阀后压力
     * @return 空化参数 σ
     */
    public double getσ(double P2, double Q, double FQYL, double FHYL) {
        System.err.println(P2 + Pa - Pv);
        System.err.println(FQYL - FHYL);
        System.err.println(getV(Q) * getV(Q));
        System.err.println(2 * g);
        // Velocity head V²/2g is added to the pressure drop, so Pa, Pv and pressures share head
        // units.
        return (P2 + Pa - Pv) / (FQYL - FHYL + (getV(Q) * getV(Q) / (2 * g)));
    }

    public static void main(String[] args) {
        hsfxx hsfxx = new hsfxx(1200);

        double σ = hsfxx.getσ(0, 1108, 565, 535);
        System.err.println(σ);
    }
}
