/*
 * Request outcome codes, each carrying an integer that getIndex and toString both return.
 */
package gxt.common;

public enum MsgResponseCode {

    rq_ReSvrError(-3), rq_SessionError(-2), rq_Error(-1), rq_Done(0),rq_OK(1),rq_UesrError(2),rq_NetError(3),rq_Null(4);

    private int index;

    private MsgResponseCode(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return String.valueOf(index);
    }


    public static MsgResponseCode getInstance(int index) {

        // Any unmatched value maps to rq_Null; 3 has no case, so it also yields rq_Null rather
        // than rq_NetError.
        switch (index) {
            case 1:
                return rq_OK;
            case 2:
                return rq_UesrError;
            case 0:
                return rq_Done;
            case -1:
                return rq_Error;
            case -2:
                return rq_SessionError;
            case -3:
                return rq_ReSvrError;
            default:
                return rq_Null;
        }
    }
}
