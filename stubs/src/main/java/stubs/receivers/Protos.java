/*
 * Part of the small working replacements for the telemetry receiving servers (see HttpReceiver).
 */
package stubs.receivers;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;

import java.util.List;

/**
 * Builds message types from their .proto definitions (the fields the receivers read; fields left out
 * are skipped when parsing) and reads fields of parsed messages.
 */
final class Protos {

    private Protos() {
    }

    /**
     * @param type TYPE_STRING, TYPE_DOUBLE... or a message type name ("." + package + "." + name)
     */
    static FieldDescriptorProto field(String name, int number, String type, boolean repeated) {
        FieldDescriptorProto.Builder field = FieldDescriptorProto.newBuilder().setName(name).setNumber(number)
                .setLabel(repeated ? FieldDescriptorProto.Label.LABEL_REPEATED : FieldDescriptorProto.Label.LABEL_OPTIONAL);
        if (type.startsWith(".")) {
            field.setType(FieldDescriptorProto.Type.TYPE_MESSAGE).setTypeName(type);
        } else {
            field.setType(FieldDescriptorProto.Type.valueOf(type));
        }
        return field.build();
    }

    static DescriptorProto message(String name, FieldDescriptorProto... fields) {
        DescriptorProto.Builder message = DescriptorProto.newBuilder().setName(name);
        for (FieldDescriptorProto field : fields) {
            message.addField(field);
        }
        return message.build();
    }

    static FileDescriptor file(String name, String pkg, FileDescriptor[] dependencies, DescriptorProto... messages) {
        FileDescriptorProto.Builder file = FileDescriptorProto.newBuilder().setName(name).setPackage(pkg).setSyntax("proto3");
        for (FileDescriptor dependency : dependencies) {
            file.addDependency(dependency.getName());
        }
        for (DescriptorProto message : messages) {
            file.addMessageType(message);
        }
        try {
            return FileDescriptor.buildFrom(file.build(), dependencies);
        } catch (DescriptorValidationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object get(DynamicMessage message, String field) {
        return message.getField(message.getDescriptorForType().findFieldByName(field));
    }

    static boolean has(DynamicMessage message, String field) {
        return message.hasField(message.getDescriptorForType().findFieldByName(field));
    }

    @SuppressWarnings("unchecked")
    static List<DynamicMessage> list(DynamicMessage message, String field) {
        return (List<DynamicMessage>) get(message, field);
    }
}
