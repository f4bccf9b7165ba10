/*
 * Reads XML from input streams with StAX readers built from one shared factory, picking values out
 * by element local name regardless of case. extractEnvelopeId scans only until RoutingInf closes.
 * parseXmlFile walks the whole document: it copies Pay, days and payRub into an XMLFile, passes
 * each OperationResult subtree to the Jackson mapper, and turns each File element into an entry
 * whose content is written to a temporary file. initMapper must run first, as the post-construct
 * hook, or the mapper is null when an OperationResult appears.
 */
package ru.synovik.svd.transport.protocol.service.impl;

import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.camel.util.FileUtil;
import org.codehaus.stax2.XMLInputFactory2;
import org.codehaus.stax2.XMLStreamReader2;
import org.springframework.stereotype.Service;

import ru.synovik.svd.transport.protocol.dto.XMLFile;

/**
 * Xml service impl class.
 *
 */
@Service
public class XmlParserService {
    /**
     * Shared by every reader this service creates; the initializer below disables external
     * entities before any reader exists.
     */
    private XMLInputFactory2 factory = (XMLInputFactory2) XMLInputFactory2.newInstance();
    private XmlMapper mapper;

    {
        // external entities are never resolved
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    }

    @PostConstruct
    public void initMapper() {
        // With default wrapping off, list properties map to repeated elements with no wrapper
        // element; the JAXB module lets JAXB annotations on the DTOs drive the mapping.
        XmlMapper mapper = new XmlMapper();
        JacksonXmlModule module = new JacksonXmlModule();
        module.setDefaultUseWrapper(false);
        mapper.registerModule(module);
        mapper.registerModule(new JaxbAnnotationModule());
        this.mapper = mapper;
    }

    private XMLStreamReader2 initReader(InputStream is) throws XMLStreamException {
        return (XMLStreamReader2) factory.createXMLStreamReader(is);
    }

    /**
     * Returns the text of the first non-empty EnvelopeID inside RoutingInf. It returns null if
     * there is none or the stream ends first. An empty EnvelopeID is stepped past and the search
     * goes on. When RoutingInf closes, both loops stop, so EnvelopeID elements after it are never
     * seen.
     */
    public String extractEnvelopeId(InputStream is) throws XMLStreamException {
        XMLStreamReader2 sr = initReader(is);
        while (sr.hasNext()) {
            if (isElem("RoutingInf", sr)) {
                sr.next();
                while(sr.hasNext()) {
                    if (isElem("EnvelopeID", sr)) {
                        sr.next();
                        if (!sr.isEndElement()) {
                            return sr.getText();
                        }
                    } else {
                        if (isElemEnd("RoutingInf", sr)) {
                            break;
                        }

                        sr.next();
                    }
                }
            } else {
                if (isElemEnd("RoutingInf", sr)) {
                    break;
                }
                sr.next();
            }
        }

        return null;
    }

    /**
     * Later Pay, days or payRub elements overwrite earlier ones. Each File adds one entry in
     * document order, and the file list is set even when empty.
     */
    public XMLFile parseXmlFile(InputStream inputStream) throws IOException, XMLStreamException {
        XMLStreamReader2 sr = initReader(inputStream);

        XMLFile xmlFile = new XMLFile();
        List<XMLFile.File> files = new ArrayList<>();

        while (sr.hasNext()) {
            if (isElem("Pay", sr)) {
                sr.next();
                if (!sr.isEndElement()) {
                    xmlFile.setPay(sr.getText());
                }
            } else if (isElem("days", sr)) {
                sr.next();
                if (!sr.isEndElement()) {
                    xmlFile.setDays(sr.getText());
                }
            } else if (isElem("payRub", sr)) {
                sr.next();
                if (!sr.isEndElement()) {
                    xmlFile.setPayRub(sr.getText());
                }
            } else if (isElem("OperationResult", sr)) {
                // The mapper reads the subtree straight from this reader, so the loop resumes
                // wherever that read leaves the cursor.
                xmlFile.setOperationResult(mapper.readValue(sr, XMLFile.OperationResult.class));
            } else if (isElem("File", sr)) {
                XMLFile.File file = new XMLFile.File();

                // The File start tag itself falls to the last branch and is skipped.
                while (!(sr.isEndElement() && sr.getLocalName().equalsIgnoreCase("File"))) {
                    if (isElem("id", sr)) {
                        sr.next();
                        if (!sr.isEndElement()) {
                            file.setId(sr.getText());
                        }
                    } else if (isElem("login", sr)) {
                        sr.next();
                        if (!sr.isEndElement()) {
                            file.setLogin(sr.getText());
                        }
                    } else if (isElem("statId", sr)) {
                        sr.next();
                        if (!sr.isEndElement()) {
                            file.setStatId(sr.getText());
                        }
                    } else if (isElem("content", sr)) {
                        sr.next();
                        if (!sr.isEndElement()) {
                            // The prefix includes the id read so far, so if content comes before
                            // id the prefix ends in "null".
                            File tmpFile = FileUtil.createTempFile("svd-file" + file.getId(), "", null);
                            try (FileWriter writer = new FileWriter(tmpFile)) {
                                // The false argument lets the reader stream the text without
                                // keeping its own copy.
                                sr.getText(writer, false);
                                file.setContent(tmpFile);
                            }
                        }
                    } else {
                        sr.next();
                    }
                }

                files.add(file);
            } else {
                sr.next();
            }
        }

        xmlFile.setFile(files);

        return xmlFile;
    }

    /**
     * Matching ignores namespace and case, so "pay" and "PAY" both match "Pay".
     */
    private boolean isElem(String name, XMLStreamReader sr) {
        return sr.isStartElement() && sr.getLocalName().equalsIgnoreCase(name);
    }

    private boolean isElemEnd(String name, XMLStreamReader sr) {
        return sr.isEndElement() && sr.getLocalName().equalsIgnoreCase(name);
    }
}
