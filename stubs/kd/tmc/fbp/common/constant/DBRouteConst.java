// Replacement for the treasury common module, which no registry serves: the database routes.
package kd.tmc.fbp.common.constant;

public class DBRouteConst {
    public static final String TMC = "tmc";
}
