package org.priledor.dmp.beans;

/**
 * A data management plan; search criteria name this class to search plans.
 */
public class DataManagementPlanBean {
}
