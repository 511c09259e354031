/*
 * Lombok-generated data holder for tsRelease, tsNum and descr values.
 */
package com.lorrenex.xtranslator.model;

import lombok.Data;

@Data
public class Transaction {
    private String tsRelease;
    private String tsNum;
    private String descr;
}
