<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns a geomap configuration in XML (geomap_cfg_0.1.xsd) into SDF: <node> gives { },
  <vector> [ ], <value> a quoted string, <null> null; a name attribute gives "name = ".
  SDF strings know no escapes, so values are written as they are.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>

	<xsl:template match="/geomap">
		<xsl:apply-templates select="*"/>
	</xsl:template>

	<xsl:template match="node">
		<xsl:call-template name="name"/>
		<xsl:text>{&#10;</xsl:text>
		<xsl:apply-templates select="*"/>
		<xsl:text>}&#10;</xsl:text>
	</xsl:template>

	<xsl:template match="vector">
		<xsl:call-template name="name"/>
		<xsl:text>[&#10;</xsl:text>
		<xsl:apply-templates select="*"/>
		<xsl:text>]&#10;</xsl:text>
	</xsl:template>

	<xsl:template match="value">
		<xsl:call-template name="name"/>
		<xsl:text>"</xsl:text>
		<xsl:value-of select="."/>
		<xsl:text>"&#10;</xsl:text>
	</xsl:template>

	<xsl:template match="null">
		<xsl:call-template name="name"/>
		<xsl:text>null&#10;</xsl:text>
	</xsl:template>

	<xsl:template name="name">
		<xsl:if test="@name">
			<xsl:value-of select="@name"/>
			<xsl:text> = </xsl:text>
		</xsl:if>
	</xsl:template>
</xsl:stylesheet>
