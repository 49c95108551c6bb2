<?xml version="1.0" encoding="UTF-8"?>
<!--
  Adds the FusionReactor filter, mapped to every request, as the first entries of a web descriptor
  (InstanceManager.createFilterConfiguration). The filter reads the instance's reactor.conf, named
  by its "config" parameter; ${install_home} and ${instance_name} are filled in by XMLFileEditor.
  The new elements carry no namespace; InstanceManager strips the empty xmlns it leaves.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" indent="yes"/>

    <xsl:template match="@*|node()">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
        </xsl:copy>
    </xsl:template>

    <xsl:template match="/*[local-name()='web-app']">
        <xsl:copy>
            <xsl:apply-templates select="@*"/>
            <filter>
                <filter-name>FusionReactor</filter-name>
                <filter-class>com.valbevan.fusionreactor.filter.FusionReactorCoreFilter</filter-class>
                <init-param>
                    <param-name>config</param-name>
                    <param-value>${install_home}/instance/${instance_name}/conf/reactor.conf</param-value>
                </init-param>
            </filter>
            <filter-mapping>
                <filter-name>FusionReactor</filter-name>
                <url-pattern>/*</url-pattern>
            </filter-mapping>
            <xsl:apply-templates select="node()"/>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
