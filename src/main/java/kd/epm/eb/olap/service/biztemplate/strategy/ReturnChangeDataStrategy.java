/*
 * Declares an empty class with no fields or methods.
 */
package kd.epm.eb.olap.service.biztemplate.strategy;

public class ReturnChangeDataStrategy {

}
