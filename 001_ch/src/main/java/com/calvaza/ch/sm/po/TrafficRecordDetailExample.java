/*
 * Builds filters over detail rows, using columns card_number, timestamp, device_name, group_name,
 * identity_name and state. createCriteria returns a chainable Criteria, and each and* call appends
 * one Criterion in call order. A Criterion is single-valued, or for andTimestampBetween it holds
 * two values. Null values throw before anything is added, so no stored Criterion has a null value.
 */
package com.calvaza.ch.sm.po;

import java.util.ArrayList;
import java.util.List;

public class TrafficRecordDetailExample {
    protected List<Criteria> oredCriteria;

    public TrafficRecordDetailExample() {
        oredCriteria = new ArrayList<>();
    }

    public List<Criteria> getOredCriteria() {
        return oredCriteria;
    }

    /**
     * Only the first call on an example stores its Criteria. A Criteria from a later call is
     * returned but never appears in getOredCriteria.
     */
    public Criteria createCriteria() {
        Criteria criteria = new Criteria();
        if (oredCriteria.size() == 0) {
            oredCriteria.add(criteria);
        }
        return criteria;
    }

    protected abstract static class GeneratedCriteria {
        protected List<Criterion> criteria;

        protected GeneratedCriteria() {
            super();
            criteria = new ArrayList<>();
        }

        public boolean isValid() {
            return criteria.size() > 0;
        }

        public List<Criterion> getCriteria() {
            return criteria;
        }

        /**
         * Throws, naming the property, when the value is null. Otherwise it adds a single-valued
         * Criterion.
         */
        protected void addCriterion(String condition, Object value, String property) {
            if (value == null) {
                throw new RuntimeException("Value for " + property + " cannot be null");
            }
            criteria.add(new Criterion(condition, value));
        }

        /**
         * Both bounds are checked first. If either is null, it throws "Between values for
         * timestamp cannot be null" and adds nothing. Otherwise both go into one Criterion.
         */
        protected void addCriterion(String condition, Object value1, Object value2, String property) {
            if (value1 == null || value2 == null) {
                throw new RuntimeException("Between values for " + property + " cannot be null");
            }
            criteria.add(new Criterion(condition, value1, value2));
        }

        /**
         * The pattern is used exactly as passed. "%123" matches card numbers ending in 123, and
         * "123" matches only the exact text.
         */
        public Criteria andCardNumberLike(String value) {
            addCriterion("card_number like", value, "cardNumber");
            return (Criteria) this;
        }

        /**
         * The column name is quoted with backticks as an identifier. The bound is inclusive, so a
         * value of 500 keeps a row with timestamp 500.
         */
        public Criteria andTimestampGreaterThanOrEqualTo(Long value) {
            addCriterion("`timestamp` >=", value, "timestamp");
            return (Criteria) this;
        }

        /**
         * SQL BETWEEN includes both ends, so (100, 200) keeps 100 and 200. The bounds are not
         * swapped here, so value1 must be the lower one, or nothing matches.
         */
        public Criteria andTimestampBetween(Long value1, Long value2) {
            addCriterion("`timestamp` between", value1, value2, "timestamp");
            return (Criteria) this;
        }

        public Criteria andDeviceNameLike(String value) {
            addCriterion("device_name like", value, "deviceName");
            return (Criteria) this;
        }

        public Criteria andGroupNameLike(String value) {
            addCriterion("group_name like", value, "groupName");
            return (Criteria) this;
        }

        /**
         * device_name, group_name and identity_name all take patterns the same way, with the
         * wildcards supplied by the caller.
         */
        public Criteria andIdentityNameLike(String value) {
            addCriterion("identity_name like", value, "identityName");
            return (Criteria) this;
        }

        /**
         * Exact match on state. A null argument throws "Value for state cannot be null".
         */
        public Criteria andStateEqualTo(Integer value) {
            addCriterion("state =", value, "state");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {
        protected Criteria() {
            super();
        }
    }

    public static class Criterion {
        private String condition;

        private Object value;

        private Object secondValue;

        private boolean noValue;

        private boolean singleValue;

        private boolean betweenValue;

        private boolean listValue;

        public String getCondition() {
            return condition;
        }

        public Object getValue() {
            return value;
        }

        public Object getSecondValue() {
            return secondValue;
        }

        public boolean isNoValue() {
            return noValue;
        }

        public boolean isSingleValue() {
            return singleValue;
        }

        public boolean isBetweenValue() {
            return betweenValue;
        }

        public boolean isListValue() {
            return listValue;
        }

        /**
         * Single-valued form: singleValue is true, while secondValue stays null and betweenValue
         * stays false.
         */
        protected Criterion(String condition, Object value) {
            super();
            this.condition = condition;
            this.value = value;
            this.singleValue = true;
        }

        /**
         * Two-valued form: betweenValue is true and singleValue stays false, so one flag, and
         * never both, is set on a Criterion.
         */
        protected Criterion(String condition, Object value, Object secondValue) {
            super();
            this.condition = condition;
            this.value = value;
            this.secondValue = secondValue;
            this.betweenValue = true;
        }
    }
}
