package com.dorletec.panotuner.util;

/**
 * Stand-in for the billing helper's exception: the store stand-in never fails a query.
 */
public class IabException extends Exception {
}
