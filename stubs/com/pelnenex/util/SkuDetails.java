/*
 * Stand-in for Google's in-app billing helper (see IabHelper): an item's store details. The
 * stand-in store has no catalogue, so none is ever made.
 */
package com.pelnenex.util;

/**
 * Fieldless, unlike IabHelper's.
 */
public class SkuDetails {
}
