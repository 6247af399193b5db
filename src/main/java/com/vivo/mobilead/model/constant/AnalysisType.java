/*
 * What kind of user action an Analysis describes.
 */
package com.vivo.mobilead.model.constant;

public enum AnalysisType {
    CLICK
}
