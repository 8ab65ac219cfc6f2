package kd.ai.cvp.mservice;

import java.util.Map;

/**
 * Quick comparison of two docx documents.
 */
public interface OcrQuickDocDiffService {

    Map<String, Object> quickDocDiff(Map<String, String> paramMap);
}
