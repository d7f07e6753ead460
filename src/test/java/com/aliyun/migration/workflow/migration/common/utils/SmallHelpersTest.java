/*
 * Exercises several small static helpers in one test: a Base64 round trip and one fixed encoding,
 * cache put, get and invalidate, wildcard matching, variable replacement from system properties,
 * node-type lookup by name or code, and the meta version string.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.dataworks.common.spec.domain.dw.types.CodeProgramType;

import org.junit.jupiter.api.Test;

class SmallHelpersTest {

    @Test
    void base64CacheWildcardVariablesNodeTypesAndVersion() {
        // The text mixes multi-byte characters, a space and '+', so the round trip covers more
        // than plain ASCII.
        assertEquals("数据 a+b", Base64Tool.decode(Base64Tool.encode("数据 a+b")));
        assertEquals("YWI=", Base64Tool.encode("ab"));

        // The key is unique to this test because the cache is reached through static calls and so
        // is shared by everything in the JVM.
        CacheUtil.put("smallHelpersKey", "v");
        assertEquals("v", CacheUtil.get("smallHelpersKey"));
        CacheUtil.invalidate("smallHelpersKey");
        assertNull(CacheUtil.get("smallHelpersKey"));

        assertTrue(BwmRegexUtil.match("etl_*", "etl_daily"));
        // The pattern must match from the start: "x_etl_daily" contains "etl_daily" but is still
        // refused.
        assertFalse(BwmRegexUtil.match("etl_*", "x_etl_daily"));

        // The property is cleared in the finally block so no other test sees it, even when an
        // assertion fails.
        System.setProperty("smallHelpersVar", "v1");
        try {
            // Both the ${name} and $name forms are replaced, while a name with no property is left
            // exactly as written.
            assertEquals("v1/v1/$missingVar", BwmCommonUtil.replaceVariable("${smallHelpersVar}/$smallHelpersVar/$missingVar"));
            // A name is matched whole, so $smallHelpersVarLong is not filled with the value of the
            // shorter smallHelpersVar.
            assertEquals("v1/$smallHelpersVarLong", BwmCommonUtil.replaceVariable("$smallHelpersVar/$smallHelpersVarLong"));
        } finally {
            System.clearProperty("smallHelpersVar");
        }

        // The lookup accepts the type name in lower case or its numeric code as text, and a blank
        // string gives null.
        assertEquals(CodeProgramType.DIDE_SHELL, BwmCommonUtil.getCodeType("dide_shell"));
        assertEquals(CodeProgramType.DIDE_SHELL, BwmCommonUtil.getCodeType(String.valueOf(CodeProgramType.DIDE_SHELL.getCode())));
        assertNull(BwmCommonUtil.getCodeType(" "));
        assertEquals("1.0.0", BwmCommonUtil.createConvertMetaVersion());
    }
}
