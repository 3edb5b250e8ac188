/*
 * Turns a GATE annotation set into a list ordered by start offset, leaving the ordering itself to
 * GATE's Utils.
 */
package sins.richnews.util;

import gate.AnnotationSet;
import gate.Utils;

import java.util.List;

/**
 * Helpers for working with GATE annotations.
 */
public class AnnotationHelper {

  /**
   * The set's annotations as a list in order of start offset. The ordering is GATE's own.
   */
  public static List sortAnnotationsByStartOffset(AnnotationSet annotations) {
    return Utils.inDocumentOrder(annotations);
  } // sortAnnotationsByStartOffset(annotations)
} // class AnnotationHelper
