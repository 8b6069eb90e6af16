/*
 * Runtime type annotation marked with HK2's ContractIndicator, so HK2 treats types carrying it as
 * contracts, like its own Contract annotation.
 */
package app.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.glassfish.hk2.api.ContractIndicator;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@ContractIndicator
public @interface ServiceContract {
}
