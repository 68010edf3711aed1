// Replacement for the treasury common module, which no registry serves: how an exchange with the bank-enterprise service ended.
package kd.tmc.fbp.service.ebservice.data;

public enum EBResultStatusCode {
    SUCCESS, ROLLBACK, ERROR
}
