/*
 * Stand-in for the PLM server's transaction listener (see README): it does nothing here.
 */
package com.matrixone.vplm.teamengineering.services;

public class TETransactionServices
{
}
