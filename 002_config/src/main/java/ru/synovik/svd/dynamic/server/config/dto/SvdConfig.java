/*
 * Maps an XML configuration document onto Java objects through Jackson's XML module. A SvdConfig
 * root holds a Version and wrapped lists of operators and programs, and each operator holds
 * wrapped lists of data and push servers. Lombok's @Data supplies the accessors. Unknown elements
 * are ignored at every level, so extra XML content does not fail parsing.
 */
package ru.synovik.svd.dynamic.server.config.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
@JacksonXmlRootElement(localName = "SvdConfig")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SvdConfig {

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Operator {

        @JacksonXmlProperty(localName = "ID")
        private String id;

        @JacksonXmlProperty(localName = "Name")
        private String name;

        @JacksonXmlProperty(localName = "LoginPattern")
        private String loginPattern;

        /**
         * Integer rather than int, so a missing DataServerSleep element leaves null instead of 0.
         */
        @JacksonXmlProperty(localName = "DataServerSleep")
        private Integer dataServerSleep;

        @JacksonXmlProperty(localName = "PushServerSleep")
        private Integer pushServerSleep;

        /**
         * Reads <DataServerList><DataServer>…</DataServer></DataServerList>. The initial empty
         * list stays when the wrapper is absent, so callers get an empty list rather than null.
         */
        @JacksonXmlElementWrapper(localName = "DataServerList")
        @JacksonXmlProperty(localName = "DataServer")
        private List<SvdServer> dataServerList = new ArrayList<>();

        @JacksonXmlElementWrapper(localName = "PushServerList")
        @JacksonXmlProperty(localName = "PushServer")
        private List<SvdServer> pushServerList = new ArrayList<>();

    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Program {

        @JacksonXmlProperty(localName = "Name")
        private String name;

        @JacksonXmlProperty(localName = "VersionRequired")
        private String versionRequired;

        @JacksonXmlProperty(localName = "VersionRecommended")
        private String versionRecommended;

        @JacksonXmlProperty(localName = "VersionRequiredUpdateText")
        private String versionRequiredUpdateText;

        @JacksonXmlProperty(localName = "VersionRecommendedUpdateText")
        private String versionRecommendedUpdateText;

    }

    @JacksonXmlProperty(localName = "Version")
    private String version;

    /**
     * Each Operator element inside OperatorList becomes one entry, in document order.
     */
    @JacksonXmlElementWrapper(localName = "OperatorList")
    @JacksonXmlProperty(localName = "Operator")
    private List<Operator> operatorList = new ArrayList<>();

    @JacksonXmlElementWrapper(localName = "ProgramList")
    @JacksonXmlProperty(localName = "Program")
    private List<Program> programList = new ArrayList<>();

}
