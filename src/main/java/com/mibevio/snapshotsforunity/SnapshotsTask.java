/*
 * Bundles a request of one SnapshotsTaskType with an id, up to four untyped parameters and a
 * string result field; every shorter constructor delegates to the six-argument one, which fills
 * each missing parameter with null.
 */
package com.mibevio.SnapshotsForUnity;

public class SnapshotsTask {
        public SnapshotsTaskType type;
        public String id;
        /**
         * The parameters are plain Object, so code reading them must cast each to whatever type
         * the task's kind expects.
         */
        public Object param1;
        public Object param2;
        public Object param3;
        public Object param4;
        public String returnVal;


        public SnapshotsTask(){
            this(SnapshotsTaskType.NONE, null, null, null, null, null);
        }
        public SnapshotsTask(SnapshotsTaskType type, String id){
            this(type, id, null, null, null, null);
        }
        public SnapshotsTask(SnapshotsTaskType type, String id, Object param1){
            this(type, id, param1, null, null, null);
        }
        public SnapshotsTask(SnapshotsTaskType type, String id, Object param1, Object param2){
            this(type, id, param1, param2, null, null);
        }
        public SnapshotsTask(SnapshotsTaskType type, String id, Object param1, Object param2, Object param3){
            this(type, id, param1, param2, param3, null);
        }
        public SnapshotsTask(SnapshotsTaskType type, String id, Object param1, Object param2, Object param3, Object param4){
            this.type = type;
            this.param1 = param1;
            this.param2 = param2;
            this.param3 = param3;
            this.param4 = param4;
            this.id = id;
            // returnVal starts as an empty string rather than null, whichever constructor is used.
            this.returnVal = "";
        }
    }
