/*
 * Builds filters for traffic records, where the one available condition is id_device equal to a
 * value. createCriteria returns a Criteria whose andIdDeviceEqualTo appends a single-valued
 * Criterion and returns the same Criteria for chaining. A null value throws before anything is
 * added.
 */
package com.calvaza.ch.sm.po;

import java.util.ArrayList;
import java.util.List;

public class TrafficRecordExample {
    /**
     * Empty after construction, and filled only by the first createCriteria call. getOredCriteria
     * returns this same list, not a copy.
     */
    protected List<Criteria> oredCriteria;

    public TrafficRecordExample() {
        oredCriteria = new ArrayList<>();
    }

    public List<Criteria> getOredCriteria() {
        return oredCriteria;
    }

    /**
     * Example: the first call stores and returns C1. A second call returns C2, which is not
     * stored, so id_device conditions on C2 are not reachable through getOredCriteria.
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
         * Throws before adding when the value is null. The message names the property, e.g. "Value
         * for idDevice cannot be null".
         */
        protected void addCriterion(String condition, Object value, String property) {
            if (value == null) {
                throw new RuntimeException("Value for " + property + " cannot be null");
            }
            criteria.add(new Criterion(condition, value));
        }

        /**
         * Calling this twice appends two Criterion entries, one per call, in order. Earlier
         * entries are not replaced.
         */
        public Criteria andIdDeviceEqualTo(Long value) {
            addCriterion("id_device =", value, "idDevice");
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
         * Marks the entry single-valued. secondValue stays null and noValue, betweenValue and
         * listValue stay false.
         */
        protected Criterion(String condition, Object value) {
            super();
            this.condition = condition;
            this.value = value;
            this.singleValue = true;
        }
    }
}
