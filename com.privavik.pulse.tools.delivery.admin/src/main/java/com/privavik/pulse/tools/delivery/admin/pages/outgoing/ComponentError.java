/*
 * Holds one component problem found while promoting a package: a numeric kind, a component title
 * and an error text, ordered for use in a sorted set.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import com.privavik.pulse.common.delivery.model.CompareUtil;

public class ComponentError implements Comparable<ComponentError>{
    
    public static int BLOCK_PROMOTE_ERROR = 1;
    public static int EXCLUSION_ERROR = 2;   
    
    private String title;
    private String error;
    private int errorType;
    public ComponentError(int errorType,String title,String error){
        this.title=title;
        this.error=error;
        this.errorType=errorType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }    
        
    /**
     * Orders by kind first, so BLOCK_PROMOTE_ERROR (1) sorts before EXCLUSION_ERROR (2), then by
     * title, then by error text. Two entries equal in all three compare as 0, so a sorted set
     * keeps only one of them.
     */
    public int compareTo(ComponentError o) {
        if(this == o)
            return 0;
        if(errorType==o.errorType){
            if(CompareUtil.nullSafeCompare(title, o.title)==0){
                return CompareUtil.nullSafeCompare(error, o.error);    
            }else{
                return CompareUtil.nullSafeCompare(title, o.title);    
            }
            
        }else{
            return (errorType>o.errorType)?1:-1;
        }
    }

}
