<?xml version="1.0" encoding="UTF-8"?>
<!--
  Removes the FusionReactor filter and its mappings from a web descriptor (InstanceManager,
  PreInstallAction); everything else is copied as it is. Elements are matched by local name, so
  descriptors with or without the Java EE namespace are handled alike.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" indent="yes"/>

    <xsl:template match="@*|node()">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
        </xsl:copy>
    </xsl:template>

    <xsl:template match="*[local-name()='filter' or local-name()='filter-mapping'][*[local-name()='filter-name' and normalize-space(.)='FusionReactor']]"/>
</xsl:stylesheet>
